#!/usr/bin/env bash
# STAND-IN for the switches themselves (the devices), on the broker of stubs/mosquitto.conf.
# Answers every cmnd/<serial>/POWER and cmnd/<serial>/mqtt_dev_N/POWER with the same payload on the
# matching stat/ topic, and publishes "Online", retained, on tele/<serial>/LWT and
# tele/<serial>/mqtt_dev_N/LWT for each serial given.
# Usage: bash stubs/device.sh SERIAL...   (MQTT_PORT, default 1883, picks the broker's port)
port=${MQTT_PORT:-1883}
mosquitto_sub -p "$port" -v -t 'cmnd/+/POWER' -t 'cmnd/+/+/POWER' | while read -r topic payload; do
    mosquitto_pub -p "$port" -t "stat/${topic#cmnd/}" -m "$payload"
done &
sleep 0.5
for serial in "$@"; do
    for sub in "" /mqtt_dev_1 /mqtt_dev_2 /mqtt_dev_3 /mqtt_dev_4; do
        mosquitto_pub -p "$port" -r -t "tele/$serial$sub/LWT" -m Online
    done
done
wait
