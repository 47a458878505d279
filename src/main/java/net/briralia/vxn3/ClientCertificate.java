package net.briralia.vxn3;

/**
 * The ClientCertificate object for a client certificate CSR.
 */
class ClientCertificate {
  /**
   * Constructor.
   *
   * @param csr the CSR for client certificate
   */
  public ClientCertificate(byte[] csr) {
  }
}
