/* Stand-in for Play services' list of media route features. */
package com.google.android.gms.internal.ads;

import java.util.ArrayList;

public class aD extends ArrayList<String> {}
