/*
 * Carries a validation error's four strings (error, field, code, text) across a Parcel. An
 * instance can only be built from a Parcel, through CREATOR, and writeToParcel writes the fields
 * back in the order the init block reads them.
 */
package ru.landaria.player.vk.data

import android.os.Parcel
import android.os.Parcelable

class ValidationErrorData protected constructor(`in`: Parcel) : Parcelable {
    private val error: String?
    private val field: String?
    private val code: String?
    private val text: String

    /**
     * The read order must match the write order in writeToParcel, or the fields would be filled
     * with each other's values.
     */
    init {
        error = `in`.readString()
        field = `in`.readString()
        code = `in`.readString()
        text = `in`.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(error)
        dest.writeString(field)
        dest.writeString(code)
        dest.writeString(text)
    }

    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<ValidationErrorData>
                = ValidationErrorCreator()
    }

    class ValidationErrorCreator : Parcelable.Creator<ValidationErrorData> {
        override fun createFromParcel(parcel: Parcel): ValidationErrorData {
            return parcel.run { ValidationErrorData(this) }

        }

        override fun newArray(size: Int): Array<ValidationErrorData?> {
            return arrayOfNulls(size)
        }
    }
}
