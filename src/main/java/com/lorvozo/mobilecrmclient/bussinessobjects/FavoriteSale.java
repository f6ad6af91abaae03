package com.lorvozo.mobilecrmclient.bussinessobjects;

import java.io.Serializable;

/**
 * A sale the customer marked as a favourite.
 */
public class FavoriteSale implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _saleId;
}
