package example.club;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.script.api.Access;

/**
 * club/ClubDelete: removes the club and answers with it.
 */
public class ClubDelete extends ClubScript {

	@Override
	protected void run(Access access, Message in) throws Exception {
		answer(access, club(in));
		clubs.remove(Integer.valueOf(value(in, "Id")));
	}
}
