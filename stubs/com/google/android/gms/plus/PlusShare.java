package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google+'s PlusShare: a(id, name) makes a recipient; the Builder makes the share
 * Intent (ACTION_SEND): a(label, url, deepLink) the call to action, a(CharSequence) the text,
 * a(Uri) the content URL, a(String) the type, a(sender, recipients) the recipients, a() builds.
 */
public class PlusShare {

    public static final String EXTRA_CALL_TO_ACTION_LABEL = "call_to_action_label";
    public static final String EXTRA_CALL_TO_ACTION_URL = "call_to_action_url";
    public static final String EXTRA_CONTENT_URL = "content_url";
    public static final String EXTRA_SENDER_ID = "sender_id";
    public static final String EXTRA_RECIPIENT_IDS = "recipient_ids";
    public static final String EXTRA_RECIPIENT_NAMES = "recipient_names";

    public static Person a(String id, String name) {
        return new Person(id, name, null);
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
            intent.putExtra(Intent.EXTRA_REFERRER_NAME, activity.getPackageName());
        }

        public Builder a(String label, Uri url, String deepLinkId) {
            intent.putExtra(EXTRA_CALL_TO_ACTION_LABEL, label).putExtra(EXTRA_CALL_TO_ACTION_URL, url);
            return this;
        }

        public Builder a(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder a(Uri contentUrl) {
            intent.putExtra(EXTRA_CONTENT_URL, contentUrl);
            return this;
        }

        public Builder a(String type) {
            intent.setType(type);
            return this;
        }

        public Builder a(Person sender, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            for (Person person : recipients) {
                ids.add(person.g());
                names.add(person.name);
            }
            intent.putExtra(EXTRA_SENDER_ID, sender.g()).putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids)
                    .putStringArrayListExtra(EXTRA_RECIPIENT_NAMES, names);
            return this;
        }

        public Intent a() {
            return intent;
        }
    }
}
