@echo off
rem post-install steps
