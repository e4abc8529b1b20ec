#!/bin/sh
echo "Deploying shop web 1.10"
