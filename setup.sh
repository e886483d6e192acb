#!/bin/sh
# Debian packages the Maven build needs: aapt, framework-res.apk, unzip for the AARs.
set -e
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends aapt android-framework-res unzip
