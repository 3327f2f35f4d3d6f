<#include "maintenance-mode-database-configuration-success.ftl">
