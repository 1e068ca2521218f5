/*
 * Looks up persons by uuid in the map taken from the data source, returning the entry under key
 * "0" when a uuid is not found.
 */
package de.torteria.app;

import java.util.HashMap;

public class PersonMap {

    private HashMap<String, PersonItem> mMap = new HashMap<String, PersonItem>();

    PersonMap(MyDataSource ds) {
        mMap = ds.getInternalPersonMap();
    }

    PersonItem get(String uuid) {
        PersonItem myPerson = mMap.get(uuid);

        if ( myPerson == null )
        {
            myPerson = mMap.get("0");
        }

        return myPerson;
    }

}
