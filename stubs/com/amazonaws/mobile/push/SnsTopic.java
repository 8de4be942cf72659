// Stand-in for AWS Mobile Hub's SnsTopic (not published): a topic of the push settings and
// whether this device is subscribed to it, as PushManager.getTopics reports them.
package com.amazonaws.mobile.push;

public class SnsTopic {

    private final String topicArn;
    private final boolean subscribed;

    SnsTopic(String topicArn, boolean subscribed) {
        this.topicArn = topicArn;
        this.subscribed = subscribed;
    }

    public String getTopicArn() {
        return topicArn;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
