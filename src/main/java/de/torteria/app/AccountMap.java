package de.torteria.app;

import java.util.HashMap;

/**
 * Looks up accounts by uuid, falling back to the account stored under "0".
 */
public class AccountMap {

    private HashMap<String, Account> mMap = new HashMap<String, Account>();

    AccountMap(MyDataSource ds) {
        mMap = ds.getInternalAccountMap();
    }

    Account get(String uuid) {
        Account myAccount = mMap.get(uuid);

        if ( myAccount == null )
        {
            // Returns null if there is no entry under "0" either.
            myAccount = mMap.get("0");
        }

        return myAccount;
    }

}
