package com.tortara.helpers;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.tortara.Exceptions.MappingException;
import com.twipemobile.lib.ersdk.elements.userdata.UserData;

/**
 * Maps the React Native user map to an ERSDK UserData.
 */
public class UserDataMapper {
  /**
   * Create a UserData object from a ReadableMap parameter
   *
   * @param reactMap ReadableMap object representing the UserData
   * @return UserData object
   */
  public static UserData createUserData(ReadableMap reactMap) throws MappingException {
    // reactMap is not null-checked, so a null argument throws before the MappingException below.
    final String userReference = reactMap.getString("userReference");
    final String type = reactMap.getString("type");

    // Only null values are rejected; an empty string passes through to the builder.
    if (userReference == null || type == null) {
      Log.d("ERSDK", "UserData object could not be created, empty userReference or type");
      throw new MappingException("ERSDK: The UserData object could not be created, empty userReference or type");
    }

    return new UserData.Builder().setType(type)
      .setUserReference(userReference).build();
  }
}
