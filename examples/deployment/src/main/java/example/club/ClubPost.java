/*
 * Adds a club with the request's Name and City under the next shared Id, stores it and answers
 * with it.
 */
package example.club;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.script.api.Access;

/**
 * club/ClubPost: a new club with the next Id.
 */
public class ClubPost extends ClubScript {

	@Override
	protected void run(Access access, Message in) throws Exception {
		Map<String, String> club = new ConcurrentHashMap<>();
		club.put("Id", String.valueOf(ids.incrementAndGet()));
		// String.valueOf turns a missing Name or City into the text "null", which
		// ConcurrentHashMap accepts where a null value would throw.
		club.put("Name", String.valueOf(value(in, "Name")));
		club.put("City", String.valueOf(value(in, "City")));
		clubs.put(Integer.valueOf(club.get("Id")), club);
		answer(access, club);
	}
}
