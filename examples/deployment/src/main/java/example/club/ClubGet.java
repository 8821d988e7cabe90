package example.club;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.script.api.Access;

/**
 * club/ClubGet: the club with the given Id.
 */
public class ClubGet extends ClubScript {

	@Override
	protected void run(Access access, Message in) throws Exception {
		answer(access, club(in));
	}
}
