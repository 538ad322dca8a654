/*
 * On each resume of a root location, records in the user database that the guide was opened,
 * opening and closing a database handle each time.
 */
package com.valvovio.droidguide.world;

public class RootLocationActivity extends LocationActivity {

  @Override
  protected void onResume() {
    super.onResume();
    if (location.isRoot()) {
      UserDatabase userDatabase = new UserDatabase(this);
      try {
        userDatabase.onGuideOpened(location.getId());
      } finally {
        userDatabase.close();
      }
    }
  }
}
