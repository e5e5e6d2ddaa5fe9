package com.norlarix.myapps.droidwallet;

/**
 * Declares no methods, so implementing it adds nothing.
 */
public interface TouchListView$RemoveListener
{
}
