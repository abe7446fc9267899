/* Stand-in for Google+'s PersonBuffer (com.google.android.gms.plus.model.people): a plain list of people. */
package com.google.android.gms.plus.model.people;

import java.util.List;

public class PersonBuffer {
	private final List<Person> people;

	public PersonBuffer(List<Person> people) { this.people = people; }

	public int getCount() { return people.size(); }

	public Person get(int i) { return people.get(i); }
}
