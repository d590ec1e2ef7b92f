/*
 * Store entry screen that adds nothing to BaseActivity.
 */
package ru.landaria.player.Activities

class StoreEntryActivity : BaseActivity() {}
