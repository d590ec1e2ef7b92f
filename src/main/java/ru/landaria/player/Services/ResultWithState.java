/*
 * Adds an untyped item list and a PhoneStateData snapshot to a result code, all fixed at
 * construction.
 */
package ru.landaria.player.Services;

import java.util.ArrayList;

import ru.landaria.player.Datas.states.PhoneStateData;

class ResultWithState extends ResultBase
{
	public final ArrayList items;
	public final PhoneStateData phoneState;

	public ResultWithState(int code,ArrayList items, PhoneStateData phoneState)
	{
		super(code);
		this.items = items;
		this.phoneState = phoneState;
	}
}
