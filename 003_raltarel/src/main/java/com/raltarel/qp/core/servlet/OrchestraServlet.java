package com.raltarel.qp.core.servlet;

public class OrchestraServlet {
}
