#!/bin/sh
exec java -cp "$(dirname "$0")/target/classes:$(dirname "$0")/target/lib/*" se.melsanor.cs.ds.causa.simulator.BenchmarkRunner "$1" "$2" "$3" "$4"
