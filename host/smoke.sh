#!/usr/bin/env bash
# Starts the program with the README's command, checks that the applications answer and that central stops at its
# licence check (and nowhere else), then stops the server. Used by .ci/run.
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
mkdir -p target
log=target/smoke.log
host/start.sh > "$log" 2>&1 &
trap 'pkill -f "jboss.home.dir=$root/target/wildfly" ; sleep 2; pkill -9 -f "jboss.home.dir=$root/target/wildfly"' EXIT
for i in $(seq 1 180); do
  grep -aq "WFLYSRV002[56]" "$log" && break
  sleep 5
done
passed=0 failed=0
check() {
  if eval "$2" > /dev/null 2>&1; then passed=$((passed + 1)); echo "ok   $1"; else failed=$((failed + 1)); echo "FAIL $1"; fi
}
answers() {
  [ "$(curl -s -o /dev/null -w '%{http_code}' -u superadmin:secret "$@")" = 200 ]
}
check "the server started" "grep -aq WFLYSRV002[56] $log"
check "central stops at the licence check" "grep -aq 'Error starting licensing: com.lorroro.lime.client.exception.FailedToOpenDefaultFile' $log"
check "qSystem.ear is the only failed deployment" "[ \$(grep -a 'WFLYCTL0013' $log | grep -ac 'deployment') = 1 ] && grep -a WFLYCTL0013 $log | grep -aq qSystem.ear"
check "the calendar back end answers" "answers http://127.0.0.1:8080/calendar-backend/v1/settings"
check "the calendar back end saves a branch" "curl -sf -u admin:secret -H 'Content-Type: application/json' -d '{\"name\":\"Harbour\",\"timeZone\":\"Europe/Stockholm\"}' http://127.0.0.1:8080/calendar-backend/v1/branches | grep -q Harbour"
check "the calendar back end reads an appointment back" "id=\$(curl -sf -u admin:secret -H 'Content-Type: application/json' -d '{\"title\":\"Smoke\",\"start\":\"2099-05-04T10:00\",\"end\":\"2099-05-04T10:30\",\"blocking\":true}' http://127.0.0.1:8080/calendar-backend/v1/appointments | grep -o '\"id\":[0-9]*' | cut -d: -f2) && curl -sf -u admin:secret http://127.0.0.1:8080/calendar-backend/v1/appointments/\$id | grep -q Smoke"
check "the statistics server answers" "answers http://127.0.0.1:8080/stat/rest/kettleJobs/isStatJobsRunning"
check "the notification admin answers" "answers http://127.0.0.1:8080/notification-admin/json/branches"
check "the queue agent answers" "answers http://127.0.0.1:8080/login.jsp"
echo "smoke: $passed passed, $failed failed"
[ "$failed" = 0 ] || { tail -50 "$log"; exit 1; }
