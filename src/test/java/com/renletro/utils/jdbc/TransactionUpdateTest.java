/*
 * Checks TransactionUpdate on MySQL and then PostgreSQL. Several statements run in one transaction
 * return one update count each, and a failure rolls back every statement of that call. A
 * ParentChildChain delegate feeds the generated room id into the attendee insert and writes the
 * new ids back into its objects.
 */
package com.renletro.utils.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class TransactionUpdateTest {

	@Test
	public void commitsRollsBackAndChainsKeysOnBothServers() throws Exception {
		for (String url : new String[] {LocalServers.MYSQL, LocalServers.PG}) {
			String id = url.equals(LocalServers.PG) ? "id SERIAL PRIMARY KEY" : "id INT AUTO_INCREMENT PRIMARY KEY";
			PooledDataSource pool = LocalServers.pool(url);
			try {
				// Attendees are dropped before rooms, and the room token is UNIQUE so that a
				// duplicate insert can fail.
				LocalServers.run(pool, "DROP TABLE IF EXISTS jdbc_t_attendee", "DROP TABLE IF EXISTS jdbc_t_room",
						"CREATE TABLE jdbc_t_room (" + id + ", token VARCHAR(20) UNIQUE)",
						"CREATE TABLE jdbc_t_attendee (" + id + ", token VARCHAR(20), room_id INT)");
				TransactionUpdate update = new TransactionUpdate(pool, "tx");
				// Each parameter delegate pairs with the statement at the same position. a and b
				// fill the two-row insert, giving a count of 2, then c replaces b, giving 1.
				assertArrayEquals(new int[] {2, 1}, update.execute(new String[] {"INSERT INTO jdbc_t_room (token) VALUES (?), (?)",
						"UPDATE jdbc_t_room SET token = ? WHERE token = 'b'"}, ParameterDelegate.Fnc.setString("a", "b"), ParameterDelegate.Fnc.setString("c")));
				try {
					// Token a already exists, so the second insert breaks the unique constraint.
					update.execute("INSERT INTO jdbc_t_room (token) VALUES ('d')", "INSERT INTO jdbc_t_room (token) VALUES ('a')");
					fail("duplicate accepted");
				} catch (SQLException expected) {
					// the first insert is rolled back with the failed one
				}
				// Only a and c remain, so d was rolled back; the string aggregate function differs
				// per server.
				assertEquals("a,c", Query.selectString(pool, "SELECT " + (url.equals(LocalServers.PG)
						? "string_agg(token, ',' ORDER BY token)" : "GROUP_CONCAT(token ORDER BY token)") + " FROM jdbc_t_room"));

				ParentChildChain.Room room = new ParentChildChain.Room("e");
				ParentChildChain.Attendee ann = new ParentChildChain.Attendee("ann");
				ParentChildChain.Attendee bob = new ParentChildChain.Attendee("bob");
				// The chain inserts room e and then both attendees carrying that room's id, giving
				// counts of 1 and 2; the ids it stores are checked against the database below.
				assertArrayEquals(new int[] {1, 2}, update.execute(new String[] {"INSERT INTO jdbc_t_room (token) VALUES (?)",
						"INSERT INTO jdbc_t_attendee (token, room_id) VALUES (?, ?), (?, ?)"}, new ParentChildChain(room, ann, bob)));
				assertEquals(room.id, Query.selectInt(pool, "SELECT id FROM jdbc_t_room WHERE token = 'e'"));
				assertEquals(room.id, bob.roomId);
				// Both attendees come from one multi-row insert, so their ids are consecutive.
				assertEquals(ann.id + 1, bob.id);
				assertEquals(2, Query.selectInt(pool, "SELECT COUNT(*) FROM jdbc_t_attendee WHERE room_id = " + room.id + " AND id IN (" + ann.id + "," + bob.id + ")"));
				LocalServers.run(pool, "DROP TABLE jdbc_t_attendee", "DROP TABLE jdbc_t_room");
			} finally {
				PooledDataSource.destroy(pool);
			}
		}
	}
}
