package com.tormenix.iera
