package com.bravano.vvportal;

/** The presenter side of a newer page (MVP); a page receives its presenter's events as this type. */
public interface BasePresenter {
}
