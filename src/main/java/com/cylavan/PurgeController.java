package com.cylavan;

import java.io.IOException;

/**
 * <p>
 * This class is responsible for triggering the purge operation and also to
 * stop the same if there is some purge in progress.
 * </p>
 *
 */
public final class PurgeController {
	/**
	 * <p>
	 * Represents the purge status. All the possible status values can be
	 * obtained by calling getAll().
	 * </p>
	 */
	public static final class Status {
		private Status(int valIn, String nameIn) {
			m_val = valIn;
			m_name = nameIn;
		}

		/**
		 * <p>
		 * Returns the integer value associated with the purge status.
		 * </p>
		 */
		public int getValue() {
			return m_val;
		}

		/**
		 * <p>
		 * Returns the display name for the purge status.
		 * </p>
		 */
		public String getName() {
			return m_name;
		}

		/**
		 * The integer values are the codes the server returns. -1 is FAILED, as is any code
		 * getStatus() does not recognise.
		 */
		public static final Status READY = new Status(0, Res.getString("PURGE_STATUS_READY"));
		public static final Status IN_PROGRESS = new Status(1, Res.getString("PURGE_STATUS_IN_PROGRESS"));
		public static final Status COMPLETED = new Status(2, Res.getString("PURGE_STATUS_COMPLETED"));
		public static final Status STOPPING = new Status(3, Res.getString("PURGE_STATUS_STOPPING"));
                public static final Status FAILED = new Status(-1, Res.getString("PURGE_STATUS_FAILED"));

		/**
		 * Returns the predefined status values that usually occur in the purge
		 * operation.
		 */
		public final static Status[] getAll() {
			return new Status[] { READY, IN_PROGRESS, COMPLETED, STOPPING, FAILED };
		}

		/**
		 * Returns a string representation of the Status object.
		 */
		public String toString() {
			return getName();
		}

		/**
		 * Unknown codes never yield null; they map to FAILED.
		 */
		static Status getStatus(int internalID) {
			switch (internalID) {
				case 0:
					return READY;
				case 1:
					return IN_PROGRESS;
				case 2:
					return COMPLETED;
				case 3:
					return STOPPING;
				default:
					return FAILED;
			}
		}

		private int m_val;
		private String m_name;
	}

	PurgeController(Server serverIn) {
		m_server = serverIn;
	}

	/**
	 * <p>
	 * Returns the status of the current purge operation.
	 * </p>
	 */
	public Status getPurgeStatus() {
		// Control code 0 only queries, 1 starts and 2 stops. Every call sends one server command
		// and returns the status the server reports.
		return Status.getStatus(execute(0));
	}

	/**
	 * <p>
	 * Starts a new purge operation.
	 * </p>
	 */
	public Status start() {
		return Status.getStatus(execute(1));
	}

	/**
	 * <p>
	 * Stops the current purge operation.
	 * </p>
	 */
	public Status stop() {
		return Status.getStatus(execute(2));
	}

	private int execute(int controlCode) {
		ServerCommandPurgeControl command = new ServerCommandPurgeControl(m_server, controlCode);
		command.execute();
		return command.getPurgeStatus();
	}

	private Server m_server;

	/**
	 * Server Command to Control the purge operation.
	 */
	private static final class ServerCommandPurgeControl extends CmdMacroServerCommand {
		public ServerCommandPurgeControl(Server s, int controlCode) {
			super(s, 1);

			m_nControlCode = controlCode;
		}

		/**
		 * Returns the purge control command route.
		 */
		protected CommandRoute getCommandRoute() {
			return new CommandRoute(m_commandRouteFlag, 0, 2051, "SRVR_CMD_PURGE_CONTROL");
		}

		/**
		 * Reads exactly one int, the status. It must mirror the server reply, just as push()
		 * writes exactly one int, the control code.
		 */
		protected void pop(Command cmd) throws IOException {
			m_nPurgeStatus = cmd.readInt();
		}

		protected void push(Command cmd) throws IOException {
			cmd.writeInt(m_nControlCode);
		}

		/**
		 * Retries follow the same policy as edit commands.
		 */
		protected boolean isRetrySupported() {
			return this.isRetrySupportedForEditCommand();
		}

		public int getPurgeStatus() {
			return m_nPurgeStatus;
		}

		private int m_nControlCode;
		private int m_nPurgeStatus;
	}
}
