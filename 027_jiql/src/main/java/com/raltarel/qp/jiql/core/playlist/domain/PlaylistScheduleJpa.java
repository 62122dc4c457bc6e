package com.raltarel.qp.jiql.core.playlist.domain;

public class PlaylistScheduleJpa {
}
