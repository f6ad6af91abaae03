package com.lorvozo.mobilecrmclient.bussinessobjects;

import java.io.Serializable;

/**
 * A item the customer marked as a favourite.
 */
public class FavoriteItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _itemId;
}
