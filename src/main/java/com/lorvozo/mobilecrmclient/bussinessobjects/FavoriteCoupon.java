package com.lorvozo.mobilecrmclient.bussinessobjects;

import java.io.Serializable;

/**
 * A coupon the customer marked as a favourite.
 */
public class FavoriteCoupon implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int _couponId;
}
