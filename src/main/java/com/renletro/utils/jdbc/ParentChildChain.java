/*
 * Binds parameters and collects generated keys for a two-step insert, keyed by step index. Step 0
 * binds the room token, and its first generated key becomes room.id and every attendee's roomId.
 * The next step binds a token and roomId pair for each attendee, and the keys it returns are
 * stored on the attendees in array order. Both steps share one KeyExtractor.
 */
package com.renletro.utils.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ParentChildChain implements TransactionChain {

	public static class Room {
		int id;
		String token;
		public Room(String id) { this.token = id; }
	}
	
	public static class Attendee {
		int id;
		
		String token;
		int roomId;
		public Attendee(String token) {
			this.token = token;
		}
	}
	
	private KeyExtractor keys = new KeyExtractor();
	private Room room;
	private Attendee[] attendees;
	public ParentChildChain(Room parent, Attendee... children) { 
		this.room = parent;
		this.attendees = children;
		
	}

	@Override
	public boolean cancel() {
		// Returns true while room.id is zero or less, as it is until step 0's key has been stored.
		return (0 >= room.id);
	}

	@Override
	public void setParameters(int index, PreparedStatement stmt)
	throws SQLException {
		if (0 == index) {
			stmt.setString(1, room.token);
		}else {
			int i =1 ;
			for (Attendee a : attendees) {
				// Two parameters per attendee, so three attendees fill positions 1 to 6.
				stmt.setString(i++, a.token);
				stmt.setInt(i++, a.roomId);
			}
		}		
	}

	@Override
	public void completed(int index, int status) {
		if (0 == index) {
			room.id = keys.getFirstKeyAsInt();
			for (int i=0; i<attendees.length; i++) {
				attendees[i].roomId = room.id;
			}
		} else {
			int[] k = keys.getIntKeys();
			for (int i=0; i<k.length; i++) {
				attendees[i].id = k[i];
			}
		}
	}

	@Override
	public KeyExtractor getKeyExtractor(int index) {
		return keys;
	}

}
