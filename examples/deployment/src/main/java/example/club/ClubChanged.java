package example.club;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.script.api.Access;

/**
 * replication/ClubChanged: the task of the database trigger on the replicated table CLUB
 * (runtime/load/navajo.scheduler.tasks.cfg); logs each change.
 */
public class ClubChanged extends ClubScript {

	private static final Logger logger = LoggerFactory.getLogger(ClubChanged.class);

	@Override
	public void run(Access access) throws Exception {
		run(access, access.getInDoc().getMessage("CLUB"));
	}

	@Override
	protected void run(Access access, Message in) throws Exception {
		logger.info("Club {} {}: name {}, city {}", value(in, "ID"), value(access.getInDoc().getMessage("Replication"), "Operation"), value(in, "NAME"),
				value(in, "CITY"));
	}
}
