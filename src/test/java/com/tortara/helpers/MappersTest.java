/*
 * Checks how EventDataMapper and UserDataMapper turn React bridge maps into SDK bundle and user
 * objects. The helpers build an event map holding a publication, which holds pages, which hold
 * articles. Numbers go in as doubles, as the bridge delivers them, and the tests check that they
 * come out as ints or strings. They also check that a missing publication, an unreadable date or a
 * missing user type raise MappingException, and that a null event map does not.
 */
package com.tortara.helpers;

import static org.junit.Assert.*;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.tortara.Exceptions.MappingException;
import com.twipemobile.lib.ersdk.elements.bundle.*;
import com.twipemobile.lib.ersdk.elements.userdata.UserData;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MappersTest {

    /**
     * Only the reference and position vary between pages; the thumbnail URL is derived from the
     * reference, so pages can be told apart by it too.
     */
    private static JavaOnlyMap page(String ref, double position, JavaOnlyArray articles) {
        return JavaOnlyMap.of("pageReference", ref, "pagePosition", position, "section", "News",
                "thumbnailURL", "https://t/" + ref + ".jpg", "percentageInView", 40.0, "articles", articles);
    }

    private static JavaOnlyMap event(Object publication, String date) {
        return JavaOnlyMap.of("bundleReference", "b1", "bundleName", "Morning", "editionName", "Paris",
                "productName", "Daily", "bundleDateTime", date, "publication", publication);
    }

    /**
     * The cast hands the pages array over as the varargs array itself, so each page becomes its
     * own element.
     */
    private static JavaOnlyMap publication(JavaOnlyMap... pages) {
        return JavaOnlyMap.of("publicationReference", "p1", "publicationName", "Main", "type", "paper",
                "format", "pdf", "pages", JavaOnlyArray.of((Object[]) pages));
    }

    @Test
    public void fullEventMapsEveryField() throws Exception {
        JavaOnlyMap article = JavaOnlyMap.of("articleReference", "a1", "title", "Title", "author", "Ann",
                "percentageInView", 75.0, "wordCount", 420.0,
                "properties", JavaOnlyMap.of("surfaceAreaPercentage", 30.0, "numberOfImages", 2.0));
        // The second page has an empty article list, to show it maps to an empty list rather than
        // being dropped.
        JavaOnlyMap map = event(publication(page("pg1", 1.0, JavaOnlyArray.of(article)),
                page("pg2", 2.0, JavaOnlyArray.of())), "2024-03-01T08:30:00");

        Bundle bundle = EventDataMapper.createEventData(map).getBundle();
        assertEquals("b1", bundle.getReference());
        assertEquals("Morning", bundle.getBundleName());
        assertEquals("Paris", bundle.getEditionName());
        assertEquals("Daily", bundle.getProductName());
        // The expected value is parsed in the default time zone at minute precision, so the
        // T-separated input must be read in that zone to the same instant.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-01 08:30"), bundle.getDate());
        Publication pub = bundle.getPublication();
        assertEquals("p1", pub.getReference());
        assertEquals("Main", pub.getName());
        assertEquals("paper", pub.getType());
        assertEquals("pdf", pub.getFormat());
        assertEquals(2, pub.getPages().size());
        Page p1 = pub.getPages().get(0);
        assertEquals("pg1", p1.getReference());
        // The position 1.0 comes out as the int 1, as the percentages and word count below do.
        assertEquals(1, p1.getPosition());
        assertEquals("News", p1.getSection());
        assertEquals("https://t/pg1.jpg", p1.getThumbnailURL());
        assertEquals(40, p1.getPercentageInView());
        assertEquals("pg2", pub.getPages().get(1).getReference());
        assertEquals(2, pub.getPages().get(1).getPosition());
        assertTrue(pub.getPages().get(1).getArticles().isEmpty());
        assertEquals(1, p1.getArticles().size());
        Article a = p1.getArticles().get(0);
        assertEquals("a1", a.getReference());
        assertEquals("Title", a.getTitle());
        assertEquals("Ann", a.getAuthor());
        assertEquals(75, a.getPercentageInView());
        assertEquals(420, a.getWordCount());
        // Custom property values become strings without a fraction: 30.0 maps to "30" and 2.0 to
        // "2".
        assertEquals(Map.of("surfaceAreaPercentage", "30", "numberOfImages", "2"), a.getCustomProperties());
    }

    @Test
    public void eventWithoutPublicationOrWithUnreadableDateThrows() {
        assertThrows(MappingException.class,
                () -> EventDataMapper.createEventData(event(null, "2024-03-01T08:30:00")));
        // Here the publication is present but the date is written in words rather than in the
        // T-separated form.
        assertThrows(MappingException.class,
                () -> EventDataMapper.createEventData(event(publication(), "1 March 2024")));
    }

    @Test
    public void nullMapGivesEventWithoutBundle() throws Exception {
        // A null map is not an error: an event is still returned, only without a bundle.
        assertNull(EventDataMapper.createEventData(null).getBundle());
    }

    @Test
    public void userMapsAndNeedsAType() throws Exception {
        UserData user = UserDataMapper.createUserData(JavaOnlyMap.of("userReference", "u7", "type", "subscriber"));
        assertEquals("u7", user.getUserReference());
        assertEquals("subscriber", user.getType());
        // The user reference alone is not enough; a map without a type raises MappingException.
        assertThrows(MappingException.class,
                () -> UserDataMapper.createUserData(JavaOnlyMap.of("userReference", "u7")));
    }
}
