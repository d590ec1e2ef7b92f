/*
 * An IOException subtype carrying no message or extra fields.
 */
package ru.landaria.player.Apis.models

import java.io.IOException

class UpdateRequiredException: IOException()
