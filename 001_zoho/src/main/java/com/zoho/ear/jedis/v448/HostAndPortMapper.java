package com.zoho.ear.jedis.v448;

/**
 * Hook to put one HostAndPort in place of another; returning the input keeps the default.
 */
public interface HostAndPortMapper {

  /**
   * Get the final host and port from a default {@link HostAndPort}.
   * @param hostAndPort {@link HostAndPort} to map.
   * @return A mapped {@link HostAndPort}.
   */
  HostAndPort getHostAndPort(HostAndPort hostAndPort);

}
