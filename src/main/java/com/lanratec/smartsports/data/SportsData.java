/*
 * Holds one workout's live figures for a User. The step count gives the distance in cm from the
 * user's step width. Speed in km/h comes from the time between beginTime and endTime, and calories
 * come from weight and distance. Callers set beginTime and endTime before setStep, because speed
 * is worked out there from their difference. The broadcast fields record the distance last
 * announced and how long it took, counted from a start time the caller sets. reset clears every
 * figure but keeps the user.
 */
package com.lanratec.smartsports.data;

/**
 * 运动数据类
 */
public class SportsData {
    public static final int BROADCAST_DISTANCE_INTERVAL = 100000;
    public User userInfo;

    public int step;
    public double heat;
    public long beginTime;
    public long endTime;
    public long distance = 0;
    public float speed = 0f;
    public int heartRate;
    /**
     * the distance lastly broadcast to user.
     */
    public int lastBroadcastDistance = 0;

    /**
     * total time of last distance
     */
    public long lastBroadcastDistanceTotalTime = 0;

    public long currentBroadcastDistanceStartTime = 0;
    public long currentBroadcastDistanceEndTime = 0;

    public boolean isSteping = false;

    public SportsData(User user) {
          userInfo = user;
    }

    public void reset() {
        step = 0;
        heat = 0f;
        beginTime = 0;
        endTime = 0;
        distance = 0;
        speed = 0f;
        heartRate = 0;

        lastBroadcastDistance = 0;
        lastBroadcastDistanceTotalTime = 0;
        currentBroadcastDistanceEndTime = 0;
        currentBroadcastDistanceStartTime = 0;
        isSteping = false;
    }

    public void setEndTime(long time) {
        endTime = time;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
        // The step width in cm is truncated to a whole number first; 1000 steps at 70 give 70000 cm.
        distance = (long) step * (long) userInfo.getStepWidthCm();

        // A run shorter than one whole second gives 0 here, so speed keeps its previous value
        // instead of dividing by zero.
        if (getSportsTimeSeconds() != 0) {
            // Dividing cm by 100000 gives km, and dividing seconds by 3600 gives hours; 70000 cm
            // over 600 s gives 0.7 / (600/3600) = 4.2 km/h.
            speed = (float) ((double)distance / 100000.0 / (getSportsTimeSeconds() / 3600.0));
        }
    }

    public void setBeginTime(long time) {
        beginTime = time;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /**
     * get the sports time for second
     */
    public int getSportsTimeSeconds() {
        // Truncates to whole seconds, so 2999 ms gives 2.
        return (int) ((endTime - beginTime) / 1000);
    }

    public long getSportsTimeMillis() {
        return (endTime - beginTime);
    }
    /*运动距离(cm)*/
    public float getDistance() {
        return distance;
    }

    /*卡路里(Kcal)*/
    public double getHeat() {
        // Also caches the result in heat; 60 kg over 100000 cm gives 60 × 1 × 1.036 = 62.16.
        heat = userInfo.getWeightKg() * (double)distance * 1.036d / 100000.0d;
        return heat;
    }

    /*速度(km/h)*/
    public float getSpeed() {
        return (speed == Float.NaN)? 0f : speed;
    }

    public int getLastBroadcastDistance() {
        return lastBroadcastDistance;
    }

    /**
     * Requires setCurrentBroadcastDistanceStartTime to have been called first. The total is the
     * span from that start to endTime, plus the millisecond part of the start's offset from
     * beginTime; a start 2350 ms after beginTime adds 350 ms.
     */
    public void setLastBroadcastDistance(int lastDistance, long endTime) {
        long start =  currentBroadcastDistanceStartTime - beginTime;
        long startMMs = start % 1000;

        lastBroadcastDistance = lastDistance;
        currentBroadcastDistanceEndTime = endTime;
        lastBroadcastDistanceTotalTime = currentBroadcastDistanceEndTime - currentBroadcastDistanceStartTime;
        lastBroadcastDistanceTotalTime += startMMs;
    }

    /**
     * Changes only the distance and leaves the broadcast timing fields as they are.
     */
    public void setLastBroadcastDistance(int lastDistance) {
        lastBroadcastDistance = lastDistance;
    }

    public long getLastBroadcastDistanceTotalTime() {
        return lastBroadcastDistanceTotalTime;
    }

    public int getLastBroadcastDistanceTotalTimeSeconds() {
        return (int) (lastBroadcastDistanceTotalTime / 1000);
    }

    public void setCurrentBroadcastDistanceStartTime(long startTime) {
        currentBroadcastDistanceStartTime = startTime;
    }

}
