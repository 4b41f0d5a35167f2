// Stand-in for ShareSDK/MobSDK's MobSDK (not the vendor's code): keeps the user's privacy-policy answer.
package com.mob;

public class MobSDK {
    public static Boolean policyGranted;

    public static void submitPolicyGrantResult(boolean granted, Runnable onSubmitted) {
        policyGranted = granted;
        if (onSubmitted != null) onSubmitted.run();
    }
}
