// Stand-in for the Sourcepoint consent SDK's FactoryKt (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.creation;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.PMTab;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;
import com.sourcepoint.cmplibrary.util.SpUtils;

/** Creates the consent library. */
public final class FactoryKt {

    private FactoryKt() {
    }

    /** Returns a consent library for the activity. A null config is accepted. */
    public static SpConsentLib makeConsentLib(SpConfig config, Activity activity, SpClient client) {
        return new LocalConsentLib(config, activity, client);
    }

    /** Shows a plain local consent view with "Accept all" and "Reject all" buttons. */
    private static final class LocalConsentLib implements SpConsentLib {

        private final SpConfig config;
        private final Activity activity;
        private SpClient client;
        private View shownView;

        LocalConsentLib(SpConfig config, Activity activity, SpClient client) {
            this.config = config;
            this.activity = activity;
            this.client = client;
        }

        @Override
        public void loadMessage() {
            if (client != null) {
                // The view is built locally and handed over at once, with no network request,
                // unlike the Sourcepoint SDK, which first fetches the message from its servers.
                client.onUIReady(buildView("We value your privacy", CampaignType.GDPR));
            }
        }

        @Override
        public void loadPrivacyManager(String pmId, PMTab tab, CampaignType campaign) {
            if (client == null) {
                return;
            }
            if (pmId == null || !pmId.matches("[0-9]+")) {
                client.onError(new RuntimeException("Unknown privacy manager id: " + pmId));
                return;
            }
            // The tab argument is ignored in this stub, so every tab gets the same view, while the
            // SDK opens its privacy manager on the chosen tab.
            client.onUIReady(buildView("Privacy settings", campaign));
        }

        @Override
        public void showView(View view) {
            // A view shown earlier (e.g. by a previous resume) is replaced, not stacked.
            if (shownView != null && shownView != view) {
                removeView(shownView);
            }
            if (view.getParent() == null) {
                activity.addContentView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            shownView = view;
        }

        @Override
        public void removeView(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (shownView == view) {
                shownView = null;
            }
        }

        @Override
        public void dispose() {
            client = null;
        }

        private View buildView(String title, CampaignType campaign) {
            LinearLayout view = new LinearLayout(activity);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setBackgroundColor(Color.WHITE);
            view.setClickable(true);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView titleView = new TextView(activity);
            titleView.setText(title);
            view.addView(titleView);

            addButton(view, com.example.cmplibrary.R.id.accept_all_btn, "Accept all",
                    new ConsentAction(ConsentAction.ActionType.ACCEPT_ALL, campaign));
            addButton(view, com.example.cmplibrary.R.id.reject_all_btn, "Reject all",
                    new ConsentAction(ConsentAction.ActionType.REJECT_ALL, campaign));
            return view;
        }

        private void addButton(LinearLayout view, int id, String text, ConsentAction action) {
            Button button = new Button(activity);
            button.setId(id);
            button.setText(text);
            button.setOnClickListener(v -> onChoice(view, action));
            view.addView(button);
        }

        private void onChoice(View view, ConsentAction action) {
            if (client == null) {
                return;
            }
            ConsentAction chosen = client.onAction(view, action);
            if (chosen == null) {
                chosen = action;
            }
            SpUtils.saveChoice(activity,
                    chosen.getActionType() == ConsentAction.ActionType.ACCEPT_ALL);
            SPConsents consents = SpUtils.userConsents(activity, config);
            // Each callback may dispose the library, so the client is checked before every call.
            if (client != null) {
                client.onUIFinished(view);
            }
            if (client != null) {
                client.onConsentReady(consents);
            }
            if (client != null) {
                client.onSpFinished(consents);
            }
        }
    }
}
