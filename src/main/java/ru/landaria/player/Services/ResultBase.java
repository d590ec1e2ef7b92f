/*
 * Holds an int result code for results built in this package.
 */
package ru.landaria.player.Services;

class ResultBase
{
	public final int code;

	public ResultBase(int code)
	{
		this.code = code;
	}
}
