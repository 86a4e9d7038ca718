package com.bravano.vvportal.microlib.event;

/** The browse list of the library was reloaded. */
public class ChangeSearchOptionEvent {

}
