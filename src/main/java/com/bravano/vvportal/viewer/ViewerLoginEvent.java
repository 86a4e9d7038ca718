package com.bravano.vvportal.viewer;

/** A member logged in from a viewer. */
public class ViewerLoginEvent {

}
