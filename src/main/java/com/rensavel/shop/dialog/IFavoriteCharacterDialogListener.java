/*
 * Callback contract that receives a selected list item's string value and an int type.
 */
package com.rensavel.shop.dialog;

/**
 * 作用：列表项选中回调
 */
public interface IFavoriteCharacterDialogListener
{
    void onListItemSelected(String value, int type);
}
