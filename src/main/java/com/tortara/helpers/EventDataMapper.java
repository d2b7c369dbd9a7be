package com.tortara.helpers;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.tortara.Exceptions.MappingException;
import com.twipemobile.lib.ersdk.elements.EventData;
import com.twipemobile.lib.ersdk.elements.bundle.Article;
import com.twipemobile.lib.ersdk.elements.bundle.Bundle;
import com.twipemobile.lib.ersdk.elements.bundle.Page;
import com.twipemobile.lib.ersdk.elements.bundle.Publication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns the React Native event map into ERSDK element objects, building articles, then pages, then
 * the publication, then the bundle, since each builder takes the finished children of the level
 * below.
 */
public class EventDataMapper {

  /**
   * Helper method to create an Article object, the author is only set if not empty
   *
   * @param articleReference Unique Article identifier
   * @param title            Article Title
   * @param author           Article Author
   * @param percentageInView Article percentage in view
   * @param wordCount        Number of words in the Article
   * @return the created Article
   */
  private static Article createArticle(String articleReference, String title, String author, int percentageInView, int wordCount) {
    Article.Builder articleBuilder = new Article.Builder(articleReference, title);
    // Null and empty authors are both skipped, so the builder keeps its own default rather than
    // getting an empty string.
    if (author != null && !author.isEmpty())
      articleBuilder.setAuthor(author);

    articleBuilder.setPercentageInView(percentageInView);
    articleBuilder.setWordCount(wordCount);
    return articleBuilder.build();
  }

  /**
   * Helper method to create a Page object, optional fields are only set if not empty
   *
   * @param pageReference    Unique page reference
   * @param pagePosition     Position of page in publication
   * @param section          Page section
   * @param articleList      Articles of the page
   * @param thumbnailURL     Page thumbnail image URL
   * @param percentageInView Page percentage in view
   * @return the created Page
   */
  private static Page createPage(String pageReference, int pagePosition, String section, List<Article> articleList, String thumbnailURL, int percentageInView) {
    Page.Builder pageBuilder = new Page.Builder(pageReference, pagePosition, section);

    // A null or empty list adds no articles; the caller passes null when the JS array was missing
    // or empty.
    if (articleList != null && articleList.size() > 0) {
      for (Article article : articleList)
        pageBuilder.addArticle(article);
    }

    if (thumbnailURL != null && !thumbnailURL.isEmpty())
      pageBuilder.setThumbnailURL(thumbnailURL);
    pageBuilder.setPercentageInView(percentageInView);
    return pageBuilder.build();
  }

  /**
   * Helper method to create a Publication object, optional fields are only set if not empty
   *
   * @param publicationReference Unique Publication identifier
   * @param name                 Publication name
   * @param format               Publication format
   * @param type                 Publication type
   * @param pageList             Pages of the publication
   * @return the created Publication
   */
  private static Publication createPublication(String publicationReference, String name, String format, String type, List<Page> pageList) {
    Publication.Builder publicationBuilder = new Publication.Builder(publicationReference, name);

    // Same rule as for articles: a null or empty page list leaves the publication with no pages.
    if (pageList != null && pageList.size() > 0) {
      for (Page page : pageList)
        publicationBuilder.addPage(page);
    }

    if (format != null && !format.isEmpty())
      publicationBuilder.setFormat(format);
    if (type != null && !type.isEmpty())
      publicationBuilder.setType(type);

    return publicationBuilder.build();
  }

  /**
   * Helper method to create a Bundle object
   *
   * @param bundleReference Unique Bundle identifier
   * @param dateBundle      Date associated to Bundle
   * @param bundleName      Bundle name
   * @param editionName     Name of edition
   * @param productName     Name of product
   * @param publication     Publication of the bundle
   * @return the created Bundle
   */
  private static Bundle createBundle(String bundleReference, Date dateBundle, String bundleName, String editionName, String productName, Publication publication) {
    // Product name and publication go through setters rather than the constructor; they are set
    // even when null.
    final Bundle.Builder builder = new Bundle.Builder(bundleReference, dateBundle, bundleName, editionName);

    builder.setPublication(publication);
    builder.setProductName(productName);

    return builder.build();
  }

  /**
   * Create an EventData object from a ReadableMap parameter
   *
   * @param reactMap ReadableMap object representing the EventData
   * @return EventData object
   */
  public static EventData createEventData(ReadableMap reactMap) throws MappingException {
    // Every failure inside, including a failed date parse, a missing key or the explicit
    // missing-publication error, is rewrapped as one MappingException.
    try {
      // Create EventData object
      if (reactMap != null) {
        //Retrieve main values
        final String bundleReference = reactMap.getString("bundleReference");
        final String bundleName = reactMap.getString("bundleName");
        final String editionName = reactMap.getString("editionName");
        final String productName = reactMap.getString("productName");
        final String bundleDateTimeString = reactMap.getString("bundleDateTime");

        //Parse Date value:
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The pattern has no zone, so the string is read in the device's default time zone; for
        // example "2024-03-01T08:30:00" parses, while a value with fractional seconds still parses
        // but an offset suffix would be ignored.
        final Date dateBundle = formatter.parse(bundleDateTimeString);

        //Retrieve sub-objects
        final Publication publication;
        final ReadableMap publicationMap = reactMap.getMap("publication");

        // A bundle is never built without a publication: a missing map throws, which the catch
        // below rewraps.
        if (publicationMap != null) {
          //Retrieve publication values:
          final String publicationReference = publicationMap.getString("publicationReference");
          final String publicationName = publicationMap.getString("publicationName");
          final String publicationType = publicationMap.getString("type");
          final String publicationFormat = publicationMap.getString("format");

          //Create array for pages
          List<Page> pageList = new ArrayList<>();
          final ReadableArray pageArray = publicationMap.getArray("pages");
          if (pageArray != null && pageArray.size() > 0) {

            //Iterate thru array of Pages
            for (int i = 0; i < pageArray.size(); i++) {
              // Each array element is assumed to be a map; a null element makes the next getString
              // throw and the whole event fails.
              final ReadableMap pageMap = pageArray.getMap(i);

              final String thumbURL = pageMap.getString("thumbnailURL");
              final String pageReference = pageMap.getString("pageReference");
              final String section = pageMap.getString("section");

              final int percentageInView = pageMap.getInt("percentageInView");
              final int pagePosition = pageMap.getInt("pagePosition");

              //Create array for articles
              List<Article> articleList = new ArrayList<>();
              final ReadableArray articleArray = pageMap.getArray("articles");
              if (articleArray != null && articleArray.size() > 0) {
                //Iterate thru array of articles
                for (int j = 0; j < articleArray.size(); j++) {
                  final ReadableMap articleMap = articleArray.getMap(j);
                  final String articleReference = articleMap.getString("articleReference");
                  final String title = articleMap.getString("title");
                  final String author = articleMap.getString("author");
                  final int articlePercentageInView = articleMap.getInt("percentageInView");
                  final int wordCount = articleMap.getInt("wordCount");

                  final Article ersdkArticle = createArticle(articleReference, title, author, articlePercentageInView, wordCount);

                  // Article properties
                  final ReadableMap propertiesMap = articleMap.getMap("properties");
                  if (propertiesMap != null) {
                    final int surfaceAreaPercentage = propertiesMap.getInt("surfaceAreaPercentage");
                    final int numberOfImages = propertiesMap.getInt("numberOfImages");

                    // Add the properties to the article
                    ersdkArticle.addCustomProperty("surfaceAreaPercentage", String.valueOf(surfaceAreaPercentage));
                    ersdkArticle.addCustomProperty("numberOfImages", String.valueOf(numberOfImages));
                  }
                  articleList.add(ersdkArticle);
                }
              } else {
                // An empty or missing articles array is passed on as null rather than an empty
                // list.
                articleList = null;
              }

              final Page ersdkPage = createPage(pageReference, pagePosition, section, articleList, thumbURL, percentageInView);
              pageList.add(ersdkPage);
            }
          } else {
            // An empty or missing pages array is passed on as null rather than an empty list.
            pageList = null;
          }

          publication = createPublication(publicationReference, publicationName, publicationFormat, publicationType, pageList);
        } else {
          //No publication found, raise exception
          throw new MappingException("ERSDK: empty publication data passed");
        }

        //Create the bundle
        final Bundle bundle = createBundle(bundleReference, dateBundle, bundleName, editionName, productName, publication);
        return new EventData.Builder(bundle).build();
      } else {
        Log.d("ERSDK", "Empty event sent.");
        // A null map is not an error: it yields EventData with a null bundle, unlike a map without
        // a publication, which throws.
        return new EventData.Builder(null).build();
      }
    } catch (Exception e) {
      Log.d("ERSDK", "The EventData object could not be created. \n" + e.toString());
      throw new MappingException("ERSDK: The EventData object could not be created. \n" + e.getMessage());
    }
  }
}
