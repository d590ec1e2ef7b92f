/*
 * Immutable set of profile fields for a user: names, a birthday string, gender and occupation.
 * Occupation has no getter and appears only in toString. A static helper turns a "dd.MM.yyyy"
 * birthday into epoch milliseconds.
 */
package ru.landaria.player.Datas.vk;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.landaria.player.Helpers.AppLog;

public class UserCredentialsData {
    private final String firstName;
    private final String lastName;
    private final String birthday;
    private final Gender gender;
    private final Occupation occupation;


    public UserCredentialsData(String firstName, String lastName, String birthday, Gender gender, Occupation occupation) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.gender = gender;
        this.occupation = occupation;

        // Logs a short note on each construction, without any field values.
        AppLog.logInfo("UserCredentialsData created");

    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public Gender getGender() {
        return this.gender;
    }


    @Override
    public String toString() {
        return "UserCredentialsData{" +
                "first_name='" + firstName + '\'' +
                ", last_name='" + lastName + '\'' +
                ", gender=" + gender +
                ", occupation=" + occupation +
                ", birthday='" + birthday + '\'' +
                '}';
    }

    public static long parseBirthday(String value) {
        // An empty value or one shorter than 8 characters returns 0 without parsing. A parse
        // failure is logged and also returns 0, so 0 means no usable date.
        if (TextUtils.isEmpty(value) || value.length() < 8) return 0;
        try {
            // SimpleDateFormat interprets the date in the device's default time zone.
            return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).parse(value).getTime();
        } catch (ParseException e) {
            AppLog.logError(e);
            return 0;
        }
    }


    /**
     * VkAccount stores gender by ordinal, so the order of these constants must stay fixed.
     */
    public enum Gender {
        OTHER,
        MALE,
        FEMALE,
    }

    public enum Occupation {
        OTHER,
        WORK,
        SCHOOL,
        UNIVERSITY,
    }
}
