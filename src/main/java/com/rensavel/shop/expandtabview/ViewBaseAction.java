/*
 * Contract for views that can be told to show or hide themselves.
 */
package com.rensavel.shop.expandtabview;

public interface ViewBaseAction {

	public void show();

	public void hide();

}
