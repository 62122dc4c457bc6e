package com.raltarel.qp.core.widget.connector;

public class WookieConnectorService {
}
