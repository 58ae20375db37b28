package com.garrorel.animeradio.ui.events;

/**
 * Posted by the help action: the visible screen shows its hints.
 */
public class EventShowHelp {
}
