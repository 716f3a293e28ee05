package com.galnemex.agentcontroller.agentapi;

/**
 * Checked exception thrown by MeasuringAgentConnectionMap.addMeasuringAgentConnection when a
 * connection cannot be registered. AgentApiProcesslet passes only its message on, inside an
 * unauthorized-access rejection, so the message should be readable by the connecting agent; any
 * cause is not passed on.
 */
public class MeasuringAgentConnectException extends Exception
{
	/**
	 * Constructs a new exception with {@code null} as its detail message.  The
	 * cause is not initialized, and may subsequently be initialized by a
	 * call to {@link #initCause}.
	 */
	public MeasuringAgentConnectException()
	{
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message.  The
	 * cause is not initialized, and may subsequently be initialized by a
	 * call to {@link #initCause}.
	 *
	 * @param message the detail message. The detail message is saved for
	 *                later retrieval by the {@link #getMessage()} method.
	 */
	public MeasuringAgentConnectException(String message)
	{
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and
	 * cause.  <p>Note that the detail message associated with {@code cause} is
	 * <i>not</i> automatically incorporated into this exception's detail
	 * message.
	 *
	 * @param message the detail message. The detail message is saved for
	 *                later retrieval by the {@link #getMessage()} method.
	 * @param cause   the cause. The cause is saved for later retrieval by the
	 *                {@link #getCause()} method. A null value is permitted,
	 *                and indicates that the cause is nonexistent or unknown.
	 */
	public MeasuringAgentConnectException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Constructs a new exception with the specified cause and a
	 * detail message of {@code (cause==null ? null : cause.toString())}
	 * (which typically contains the class and detail message of {@code cause}).
	 *
	 * @param cause the cause. The cause is saved for later retrieval by the
	 *              {@link #getCause()} method. A null value is permitted,
	 *              and indicates that the cause is nonexistent or unknown.
	 */
	public MeasuringAgentConnectException(Throwable cause)
	{
		super(cause);
	}

}
