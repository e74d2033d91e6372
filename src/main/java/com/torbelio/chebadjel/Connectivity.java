/*
 * Gives a single check of whether a network may be usable, by walking the system's network
 * interfaces.
 */
package com.torbelio.chebadjel;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class Connectivity
{
	private Connectivity()
	{
	}

	/**
	 * @return <code>true</code> when a network interface other than loopback is up.
	 */
	static boolean isAvailable()
	{
		try
		{
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as having no interfaces at all.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
		}
		// Reached when no interface is both up and non-loopback, or when listing them threw
		// SocketException.
		return false;
	}
}
