package com.raltarel.qp.core.widget.connector;

public class WookieConnectorException extends Exception {
}
