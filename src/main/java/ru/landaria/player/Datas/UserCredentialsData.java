/*
 * Holds a person's first and last name, birthday text, gender and occupation as fields that are
 * set once and never change. A static helper turns a day.month.year birthday string into epoch
 * milliseconds. The constructor writes a log line. toString prints every field, including
 * occupation, which has no getter.
 */
package ru.landaria.player.Datas;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.landaria.player.Helpers.AppLog;

public class UserCredentialsData {


  private final String firstName;
  private final String lastName;
  private final Gender gender;
  private final Occupation occupation;
  private final String birthday;

  public UserCredentialsData(String firstName, String lastName, String birthday, Gender gender, Occupation occupation) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.birthday = birthday;
    this.gender = gender;
    this.occupation = occupation;
    // Every new instance writes a short note to the log, without any field values.
    AppLog.logInfo("UserCredentialsData created");
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getBirthday() {
    return birthday;
  }

  public Gender getGender() {
    return gender;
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

  /**
   * Returns milliseconds since the epoch for the parsed date at midnight in the device's default
   * time zone. It returns 0 for null, empty, too-short or unparseable input, so 0 also stands for
   * "no birthday".
   */
  public static long parseBirthday(String birthdayString) {
    // shortest accepted form is d.M.yyyy
    if (TextUtils.isEmpty(birthdayString) || birthdayString.length() < 8) {
      return 0;
    }
    // The formatter is lenient by default, so "31.02.2000" does not fail but rolls over to 2 March
    // 2000, and one-digit day or month fields still match "dd" and "MM".
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
    try {
      Date parsedDate = simpleDateFormat.parse(birthdayString);
      return parsedDate.getTime();

    } catch (ParseException e) {
      e.printStackTrace();
    }

    return 0;


  }

  public enum Gender {
    OTHER,
    MALE,
    FEMALE,
  }
  public enum Occupation {
    OTHER,
    WORK,
    SCHOOL,
    UNIVERSITY
  }
}
