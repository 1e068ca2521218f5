// Stand-in for com.google.ads.mediation.admob.AdMobAdapter: only its class object is used, as the key of the extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
