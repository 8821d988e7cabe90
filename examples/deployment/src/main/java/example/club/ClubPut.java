/*
 * Changes the stored club with the request's Id in place, only for the Name and City the request
 * carries, and answers with the result.
 */
package example.club;

import java.util.Map;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.script.api.Access;

/**
 * club/ClubPut: changes the Name and City given.
 */
public class ClubPut extends ClubScript {

	@Override
	protected void run(Access access, Message in) throws Exception {
		Map<String, String> club = club(in);
		for (String field : new String[] { "Name", "City" }) {
			if (value(in, field) != null) {
				club.put(field, value(in, field));
			}
		}
		answer(access, club);
	}
}
