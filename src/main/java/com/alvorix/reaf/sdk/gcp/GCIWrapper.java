package com.alvorix.reaf.sdk.gcp;

import com.alvorix.reaf.sdk.view.ReafTrigger;

public class GCIWrapper extends ReafTrigger {
}
