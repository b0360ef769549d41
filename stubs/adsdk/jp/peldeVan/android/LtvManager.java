package jp.peldeVan.android;

/**
 * Stand-in for the outside ad/LTV SDK's LtvManager: no LTV service, it prints what it is given,
 * one line a call.
 */
public class LtvManager {
    public LtvManager(AdManager adManager) {
        System.out.println("new LtvManager(AdManager)");
    }

    public void addParam(String key, String value) {
        System.out.println("LtvManager.addParam(" + key + ", " + value + ")");
    }

    public void sendLtvConversion(int id) {
        System.out.println("LtvManager.sendLtvConversion(" + id + ")");
    }

    public void sendLtvConversion(int id, String plideId) {
        System.out.println("LtvManager.sendLtvConversion(" + id + ", " + plideId + ")");
    }

    public void clearParam() {
        System.out.println("LtvManager.clearParam()");
    }
}
