/*
 * Abstract base that holds public, directly mutable fields for subclasses to read and write:
 * visibility flags for the search bar, toolbar and menu, several reading flags, device density,
 * the current book and series with their ids, and a user id.
 */
package com.bravano.vvportal.viewer.variables;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;

public abstract class ViewerBaseState {
    public boolean searchBarVisible;//搜索框是否显示
    public boolean toolBarVisible;//工具栏是否显示
    public boolean isShowMenu;

    public boolean isOffLineRead;
    public boolean haveCover;
    public boolean shidu;

    public float deviceDensity;

    public boolean isBuy;
    public int bookId;
    public long serialNo;

    public Series series;
    public Book book;

    public boolean disablePager;
    public int userId;
}
