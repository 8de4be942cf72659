// Stand-in for AWS Mobile Hub's PushManager (not published; SNS is a server that commands
// devices, not rebuilt). It keeps on the device, in SharedPreferences, what SNS would hold for
// it: the endpoint made at registration under the platform application, the enabled flag and
// the subscribed topics. Registering needs a platform application ARN; the other changes need a
// registered device. Failures throw AmazonClientException and change nothing.
package com.amazonaws.mobile.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.AmazonClientException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PushManager {

    private static final String ENDPOINT = "endpointArn", ENABLED = "pushEnabled", TOPICS = "subscribedTopics";
    private final SharedPreferences prefs;
    private final String platformApplicationArn;
    private final String[] topicArns;

    public PushManager(Context context, String platformApplicationArn, String[] topicArns) {
        prefs = context.getSharedPreferences("aws_push_manager", Context.MODE_PRIVATE);
        this.platformApplicationArn = platformApplicationArn;
        this.topicArns = topicArns;
    }

    public boolean isRegistered() {
        return prefs.contains(ENDPOINT);
    }

    /** Creates this device's endpoint under the platform application (arn:...:app/... gives arn:...:endpoint/.../id). */
    public void registerDevice() {
        if (platformApplicationArn == null || !platformApplicationArn.contains(":app/")) {
            throw new AmazonClientException("Invalid platform application ARN: '" + platformApplicationArn + "'");
        }
        prefs.edit().putString(ENDPOINT, platformApplicationArn.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID()).commit();
    }

    public boolean isPushEnabled() {
        return prefs.getBoolean(ENABLED, false);
    }

    public void setPushEnabled(boolean enabled) {
        requireEndpoint();
        prefs.edit().putBoolean(ENABLED, enabled).commit();
    }

    public List<SnsTopic> getTopics() {
        Set<String> subscribed = prefs.getStringSet(TOPICS, new HashSet<String>());
        List<SnsTopic> topics = new ArrayList<>();
        for (String arn : topicArns) {
            topics.add(new SnsTopic(arn, subscribed.contains(arn)));
        }
        return topics;
    }

    public void subscribeToTopic(SnsTopic topic) {
        requireEndpoint();
        Set<String> subscribed = new HashSet<>(prefs.getStringSet(TOPICS, new HashSet<String>()));
        subscribed.add(topic.getTopicArn());
        prefs.edit().putStringSet(TOPICS, subscribed).commit();
    }

    private void requireEndpoint() {
        if (!isRegistered()) {
            throw new AmazonClientException("The device is not registered with SNS");
        }
    }
}
