/*
 * Pairs a count of items with an estimated time. The constructor takes the count first and the
 * time second, which is the reverse of the field order.
 */
package com.zenvira.smartio.models;

public class TimeEstimate {

    public long estimatedTime;
    public long numberOfItem;

    public TimeEstimate(long numberOfItem, long estimatedTime) {
        this.estimatedTime = estimatedTime;
        this.numberOfItem = numberOfItem;
    }

    public long getEstimatedTime() {
        return estimatedTime;
    }

    public long getNumberOfItem() {
        return numberOfItem;
    }

    public void setEstimatedTime(long estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    public void setNumberOfItem(long numberOfItem) {
        this.numberOfItem = numberOfItem;
    }

}
