package me.ixvera.chatbase;

/**
 * Progress callback type of HttpUtil's transfers. No caller reports or reads progress, so it
 * holds nothing.
 */
public class UpProgressUpdater {
}
