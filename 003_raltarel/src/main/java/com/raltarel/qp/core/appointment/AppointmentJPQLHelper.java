package com.raltarel.qp.core.appointment;

public class AppointmentJPQLHelper {
}
