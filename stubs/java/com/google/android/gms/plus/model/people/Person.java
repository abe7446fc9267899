/* Stand-in for Google+'s Person model (com.google.android.gms.plus.model.people). */
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();
	String getDisplayName();
}
