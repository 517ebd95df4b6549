/*
 * Stand-in for the UMeng share SDK, which cannot be had here: it accepts the app's calls and keeps
 * what it is given; opening the share panel shows nothing.
 */
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
