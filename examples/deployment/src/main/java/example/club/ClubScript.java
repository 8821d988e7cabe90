/*
 * Base of the club scripts: run reads the request's Club message and hands it to the subclass.
 * Subclasses work on the static map and counter shared by all of them, use club to look up and
 * answer to write the result. The three debug switches stay off.
 */
package example.club;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.CompiledScript;

/**
 * The example's scripts of entity club.Club: clubs (Id, Name, City) kept in memory.
 */
public abstract class ClubScript implements CompiledScript {

	/**
	 * Clubs by Id, shared by every script instance; ClubPut changes the inner maps in place.
	 */
	protected static final Map<Integer, Map<String, String>> clubs = new ConcurrentHashMap<>();
	protected static final AtomicInteger ids = new AtomicInteger();

	@Override
	public void run(Access access) throws Exception {
		run(access, access.getInDoc().getMessage("Club"));
	}

	protected abstract void run(Access access, Message in) throws Exception;

	protected static String value(Message in, String name) {
		Property p = in.getProperty(name);
		return p == null ? null : p.getValue();
	}

	protected static Map<String, String> club(Message in) throws AccessException {
		String id = value(in, "Id");
		// A missing Id and an unknown Id both end in the NotFound exception below; a non-numeric
		// Id throws NumberFormatException from Integer.valueOf instead.
		Map<String, String> club = id == null ? null : clubs.get(Integer.valueOf(id));
		if (club == null) {
			throw new AccessException(Access.Status.NotFound, "No club " + id);
		}
		return club;
	}

	protected static void answer(Access access, Map<String, String> club) {
		NavajoFactory f = NavajoFactory.getInstance();
		Navajo out = access.getOutDoc();
		// Each call adds one Club message to the out document, with the three fields as out
		// properties.
		Message m = out.addMessage(f.createMessage(out, "Club"));
		m.addProperty(f.createProperty(out, "Id", "integer", club.get("Id"), "", "out"));
		m.addProperty(f.createProperty(out, "Name", "string", club.get("Name"), "", "out"));
		m.addProperty(f.createProperty(out, "City", "string", club.get("City"), "", "out"));
	}

	@Override
	public boolean debugRequest() {
		return false;
	}

	@Override
	public boolean debugResponse() {
		return false;
	}

	@Override
	public boolean isDebugAll() {
		return false;
	}
}
